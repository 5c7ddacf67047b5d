package nlk.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import core.base.Module;
import nlk.base.DrawingContext;
import nlk.base.ExtPoint;
import nlk.base.PositionalEntity;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.util.nodeTextHandlers.TextEditHandler;
import java.awt.Image;
import java.util.Hashtable;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import nlk.util.nodeTextHandlers.MathML.AbstractMLItem;
import nlk.util.nodeTextHandlers.MathML.MathMLUtils;

import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;

/**
 * The view of a concept map: draws a GraphicalConceptMap (the map's background, the connections, then the
 * nodes with their shapes, colours and labels) from the entities' named attributes. paintMap draws on any
 * Graphics2D, so the same drawing makes the window's view and, through getMapImage, the off-screen
 * images of a server (no display needed).
 */
public class CMapComponent extends JComponent
{
    private static final long serialVersionUID = 1L;

    /** Shapes of "border.shape". */
    public static final int SHAPE_RECTANGLE = 1, SHAPE_ROUND_RECTANGLE = 2, SHAPE_ELLIPSE = 3;

    private static final Color CONCEPT_FILL = new Color(237, 244, 246);

    private static final Insets DEFAULT_INSETS = new Insets(2, 4, 2, 4);

    protected GraphicalConceptMap _gcmap;

    private static final Color SELECTION_COLOR = new Color(51, 102, 204);

    /** Drawn over the selected characters of the label being edited. */
    private static final Color TEXT_SELECTION_COLOR = new Color(51, 102, 204, 96);

    /** The selected entities, in the order they were selected. */
    protected Vector<GraphicalEntity> _selection = new Vector<GraphicalEntity>();

    /** The editor of the label being edited; null when none is. */
    protected TextEditHandler _textEditHandler;

    /** The module of the window that shows the map; its core carries the map's events. */
    protected Module _module;

    public CMapComponent(GraphicalConceptMap gcmap)
    {
        _gcmap = gcmap;
        setFocusable(true);
        addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                handleMousePressed(e);
            }
        });
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                handleKey(e);
            }

            public void keyTyped(KeyEvent e)
            {
                handleKey(e);
            }
        });
    }

    public GraphicalConceptMap getGraphicalConceptMapRef()
    {
        return _gcmap;
    }

    /** Gives the map the module whose core carries its CMapChangedEvt. */
    public void setModule(Module module)
    {
        _module = module;
    }

    /** Posts a CMapChangedEvt carrying the module that caused the change. */
    protected void postCMapChanged(Module cause)
    {
        if (_module != null)
            _module._core.postModuleEvt(new CMapChangedEvt(cause));
    }

    /** The selected entities, in the map's order. */
    public Enumeration getSelectedGraphicalEntitys()
    {
        Vector<GraphicalEntity> v = new Vector<GraphicalEntity>();
        if (_gcmap != null)
            for (GraphicalEntity ge : _gcmap.getGraphicalEntities())
                if (_selection.contains(ge))
                    v.add(ge);
        return v.elements();
    }

    /** Selects the entity, alone or toggled in the selection; null with no toggle clears it. */
    public void selectEntity(GraphicalEntity ge, boolean toggle)
    {
        if (!toggle)
            _selection.clear();
        if (ge != null && !_selection.remove(ge))
            _selection.add(ge);
        repaint();
        postCMapChanged(_module);
    }

    /** The top node at p, or null. */
    public GraphicalNode getNodeAt(Point p)
    {
        GraphicalNode found = null;
        if (_gcmap != null)
            for (GraphicalNode gn : _gcmap.getGraphicalNodes())
                if (gn.getBounds(null).contains(p))
                    found = gn;
        return found;
    }

    public boolean isInTextEditMode()
    {
        return _textEditHandler != null;
    }

    /** The editor of the label being edited, or null. */
    public TextEditHandler getTextEditHandler()
    {
        return _textEditHandler;
    }

    /** Starts editing the node's label in place, the caret at its end. */
    public void startTextEdit(GraphicalNode gn)
    {
        _textEditHandler = new TextEditHandler(gn);
        requestFocusInWindow();
        repaint();
        postCMapChanged(_module);
    }

    public void endTextEdit()
    {
        if (_textEditHandler == null)
            return;
        _textEditHandler = null;
        repaint();
        postCMapChanged(_module);
    }

    /** A click selects (Shift adds or removes), a double-click edits a label, a click elsewhere ends the edit. */
    protected void handleMousePressed(MouseEvent e)
    {
        requestFocusInWindow();
        GraphicalNode gn = getNodeAt(e.getPoint());
        if (_textEditHandler != null && gn != _textEditHandler.getNode())
            endTextEdit();
        if (gn != null && e.getClickCount() == 2)
            startTextEdit(gn);
        else if (_textEditHandler == null)
            selectEntity(gn, e.isShiftDown());
    }

    /** While a label is edited, keys edit it; Enter ends the edit. */
    protected void handleKey(KeyEvent e)
    {
        if (_textEditHandler == null)
            return;
        if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ENTER)
            endTextEdit();
        else if (_textEditHandler.handleKey(e))
        {
            redrawEntity(_textEditHandler.getNode());
            postCMapChanged(_module);
        }
    }

    /** Fits a node to its label, keeping its centre, and repaints. */
    public void redrawEntity(GraphicalEntity ge)
    {
        if (ge instanceof GraphicalNode)
            fitNodeSize((GraphicalNode) ge);
        revalidate();
        repaint();
    }

    /** The highlight of the selection, and the caret of the label being edited. */
    protected void paintSelection(Graphics2D g)
    {
        g.setColor(SELECTION_COLOR);
        g.setStroke(new BasicStroke(2f));
        for (GraphicalEntity ge : _selection)
        {
            Rectangle r = ge.getBounds(null);
            g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
        }
        if (_textEditHandler == null)
            return;
        GraphicalNode gn = _textEditHandler.getNode();
        Rectangle r = gn.getBounds(null);
        g.drawRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
        FontMetrics fm = getFontMetrics(getNodeFont(gn));
        Vector<String> lines = new Vector<String>();
        Vector<Integer> tops = new Vector<Integer>();
        Dimension size = layoutLabel(gn, fm, lines, tops);
        Rectangle t = getTextArea(gn);
        int h = (int) getFloat(gn, "text.horizontal_alignment", 1f), v = (int) getFloat(gn, "text.vertical_alignment", 1f);
        int top = v == 4 ? t.y : v == 5 ? t.y + t.height - size.height : t.y + (t.height - size.height) / 2;
        // the laid out lines hold the label less one space or line break between each two
        int pos = _textEditHandler.getTextOffset(), anchor = _textEditHandler.getSelectionTextOffset(), i = 0;
        g.setColor(TEXT_SELECTION_COLOR);
        for (int start = 0; anchor >= 0 && i < lines.size(); start += lines.get(i++).length() + 1)
        {
            String line = lines.get(i);
            int from = Math.max(0, Math.min(pos, anchor) - start), to = Math.min(line.length(), Math.max(pos, anchor) - start);
            if (from < to)
                g.fillRect(lineX(t, h, fm.stringWidth(line)) + fm.stringWidth(line.substring(0, from)), top + tops.get(i),
                           fm.stringWidth(line.substring(from, to)), fm.getHeight());
        }
        g.setColor(SELECTION_COLOR);
        i = 0;
        while (i < lines.size() - 1 && pos > lines.get(i).length())
            pos -= lines.get(i++).length() + 1;
        String line = lines.get(i);
        int x = lineX(t, h, fm.stringWidth(line)) + fm.stringWidth(line.substring(0, Math.min(pos, line.length())));
        int y = top + tops.get(i);
        g.drawLine(x, y, x, y + fm.getHeight());
    }

    /** Where a line of the width starts in the text area, for the horizontal alignment. */
    private static int lineX(Rectangle t, int h, int w)
    {
        return h == 2 ? t.x : h == 3 ? t.x + t.width - w : t.x + (t.width - w) / 2;
    }

    /** The window that holds the map. */
    public Window getContainingCoreWnd()
    {
        return SwingUtilities.getWindowAncestor(this);
    }

    public DrawingContext getDrawingContext()
    {
        Graphics g = getGraphics();
        return g == null ? new DrawingContext() : new DrawingContext((Graphics2D) g);
    }

    /** Moves each entity to its new point and tells of the change for the module that asked. */
    public void modifyEntitiesLocation(CMapModifyVectorOfEntitiesLocationEvt evt)
    {
        for (int i = 0; i < evt._vEntities.size(); i++)
        {
            ExtPoint p = (ExtPoint) evt._vExtPointValues.get(i);
            ((PositionalEntity) evt._vEntities.get(i)).setLocation(p.x, p.y);
        }
        revalidate();
        repaint();
        postCMapChanged(evt.getOriginatingModule());
    }

    /** The map's canvas size, at least 1 x 1. */
    public Dimension getPreferredSize()
    {
        if (_gcmap == null)
            return new Dimension(1, 1);
        return new Dimension(Math.max(1, _gcmap.getCanvasWidth()), Math.max(1, _gcmap.getCanvasHeight()));
    }

    protected void paintComponent(Graphics g)
    {
        // a restricted map size is the map's area; the window beyond it shows the view's background
        Dimension d = _gcmap != null && _gcmap.getAttribute(GraphicalConceptMap.WIDTH) != null ? getPreferredSize() : getSize();
        paintMap((Graphics2D) g, d.width, d.height);
        paintSelection((Graphics2D) g);
    }

    /** The map drawn into a new image, scaled (1.0 = its canvas size). */
    public BufferedImage getMapImage(double scale)
    {
        Dimension size = getPreferredSize();
        int w = Math.max(1, (int) Math.ceil(size.width * scale));
        int h = Math.max(1, (int) Math.ceil(size.height * scale));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        try
        {
            g.scale(scale, scale);
            paintMap(g, size.width, size.height);
        }
        finally
        {
            g.dispose();
        }
        return img;
    }

    /** Draws the whole map on g, over an area of width x height. */
    public void paintMap(Graphics2D g, int width, int height)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        paintBackground(g, width, height);
        if (_gcmap == null)
            return;
        for (GraphicalConnection gc : _gcmap.getGraphicalConnections())
            paintConnection(g, gc);
        for (GraphicalNode gn : _gcmap.getGraphicalNodes())
            paintNode(g, gn);
    }

    /** The map's "background.color" (white when unset). */
    protected void paintBackground(Graphics2D g, int width, int height)
    {
        g.setColor(getMapBackground());
        g.fillRect(0, 0, width, height);
        paintMapImage(g, width, height);
    }

    protected Color getMapBackground()
    {
        Object color = _gcmap == null ? null : _gcmap.getAttribute("background.color");
        return color instanceof Color ? (Color) color : Color.WHITE;
    }

    /** A line between the centres of the two nodes; the nodes, drawn later, cover its ends. */
    protected void paintConnection(Graphics2D g, GraphicalConnection gc)
    {
        Rectangle a = gc.getFromNode().getBounds(null);
        Rectangle b = gc.getToNode().getBounds(null);
        g.setColor(Color.DARK_GRAY);
        g.setStroke(new BasicStroke(1f));
        g.drawLine((int) a.getCenterX(), (int) a.getCenterY(), (int) b.getCenterX(), (int) b.getCenterY());
    }

    /** The node's shape, then its label. */
    protected void paintNode(Graphics2D g, GraphicalNode gn)
    {
        Shape shape = getNodeShape(gn);
        paintNodeShadow(g, gn, shape);
        paintNodeShape(g, gn, shape);
        paintNodeImage(g, gn, shape);
        paintNodeLabel(g, gn);
    }

    /**
     * The outline of "border.shape" (1 rectangle, 2 rounded rectangle of arc "border.shape.rrarc", 3 ellipse;
     * a concept is rounded, a linking phrase has none, when unset); null for no outline.
     */
    protected Shape getNodeShape(GraphicalNode gn)
    {
        Rectangle r = gn.getBounds(null);
        Object shape = gn.getAttribute("border.shape");
        int kind = shape instanceof Integer ? ((Integer) shape).intValue()
            : gn.getNodeRef().isLinkingPhrase() ? 0 : SHAPE_ROUND_RECTANGLE;
        switch (kind)
        {
            case SHAPE_RECTANGLE:
                return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
            case SHAPE_ROUND_RECTANGLE:
                float arc = getFloat(gn, "border.shape.rrarc", 15f);
                return new RoundRectangle2D.Double(r.x, r.y, r.width, r.height, arc, arc);
            case SHAPE_ELLIPSE:
                return new Ellipse2D.Double(r.x, r.y, r.width, r.height);
            default:
                return null;
        }
    }

    /**
     * Fills the shape with "background.color" (unset: a light fill for a concept, the map's background for a
     * linking phrase, so that the lines stop at its text) and draws its border.
     */
    protected void paintNodeShape(Graphics2D g, GraphicalNode gn, Shape shape)
    {
        Object fill = gn.getAttribute("background.color");
        if (fill == null)
            fill = gn.getNodeRef().isLinkingPhrase() ? getMapBackground() : CONCEPT_FILL;
        if (fill instanceof Color)
        {
            g.setColor((Color) fill);
            g.fill(shape != null ? shape : gn.getBounds(null));
        }
        if (shape != null)
        {
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1f));
            g.draw(shape);
        }
    }

    /**
     * The label's lines in "text.font.name", "text.font.size", "text.font.style" (Font's bold and italic
     * bits, 4 underlines) and "text.color", laid out by layoutLabel and placed in the text area by the two
     * alignments.
     */
    protected void paintNodeLabel(Graphics2D g, GraphicalNode gn)
    {
        g.setFont(getNodeFont(gn));
        Object color = gn.getAttribute("text.color");
        g.setColor(color instanceof Color ? (Color) color : Color.BLACK);
        Rectangle r = getTextArea(gn);
        FontMetrics fm = g.getFontMetrics();
        Vector<String> lines = new Vector<String>();
        Vector<Integer> tops = new Vector<Integer>();
        Dimension size = layoutLabel(gn, fm, lines, tops);
        // "text.horizontal_alignment" 2 left, 1 centre, 3 right; "text.vertical_alignment" 4 top, 1 middle, 5 bottom
        int h = (int) getFloat(gn, "text.horizontal_alignment", 1f), v = (int) getFloat(gn, "text.vertical_alignment", 1f);
        int y0 = v == 4 ? r.y : v == 5 ? r.y + r.height - size.height : r.y + (r.height - size.height) / 2;
        boolean underline = ((int) getFloat(gn, "text.font.style", 0f) & 4) != 0;
        for (int i = 0; i < lines.size(); i++)
        {
            int w = fm.stringWidth(lines.get(i));
            int x = h == 2 ? r.x : h == 3 ? r.x + r.width - w : r.x + (r.width - w) / 2;
            int y = y0 + tops.get(i) + fm.getAscent();
            g.drawString(lines.get(i), x, y);
            if (underline)
                g.drawLine(x, y + 1, x + w, y + 1);
        }
    }

    protected Font getNodeFont(GraphicalNode gn)
    {
        Object name = gn.getAttribute("text.font.name");
        Object style = gn.getAttribute("text.font.style");
        return new Font(name instanceof String ? (String) name : Font.SANS_SERIF,
                        style instanceof Integer ? ((Integer) style).intValue() & (Font.BOLD | Font.ITALIC) : Font.PLAIN,
                        (int) getFloat(gn, "text.font.size", 12f));
    }

    /** A numeric attribute's value, or def when it is unset. */
    protected static float getFloat(GraphicalEntity e, String name, float def)
    {
        Object v = e.getAttribute(name);
        return v instanceof Number ? ((Number) v).floatValue() : def;
    }

    // ---- the styles the Styles window commits (shadow, node and map images, text layout, alignment) ----

    /** True while the map's background image is moved (drag) or scaled (shift-drag) with the mouse. */
    public boolean bRepositioningBackground = false;

    private Point _repositionStart, _repositionOrigin;

    private Dimension _repositionScale;

    {
        MouseAdapter reposition = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (!bRepositioningBackground || _gcmap == null)
                    return;
                _repositionStart = e.getPoint();
                _repositionOrigin = getMapImageOrigin();
                _repositionScale = getMapImageScale();
            }

            public void mouseDragged(MouseEvent e)
            {
                if (!bRepositioningBackground || _repositionStart == null)
                    return;
                int dx = e.getX() - _repositionStart.x, dy = e.getY() - _repositionStart.y;
                if (e.isShiftDown())
                {
                    Icon img = (Icon) _gcmap.getAttribute("background.bitmap");
                    _gcmap.setAttribute("background.bitmap.ScaleHV", new Dimension(
                        Math.max(1, _repositionScale.width + dx * 100 / Math.max(1, img.getIconWidth())),
                        Math.max(1, _repositionScale.height + dy * 100 / Math.max(1, img.getIconHeight()))));
                }
                else
                    _gcmap.setAttribute("background.bitmap.origin", new Point(_repositionOrigin.x + dx, _repositionOrigin.y + dy));
                repaint();
            }

            public void mouseReleased(MouseEvent e)
            {
                if (_repositionStart == null)
                    return;
                bRepositioningBackground = false;
                _repositionStart = null;
                postCMapChanged(_module);
            }
        };
        addMouseListener(reposition);
        addMouseMotionListener(reposition);
    }

    protected Point getMapImageOrigin()
    {
        Object o = _gcmap.getAttribute("background.bitmap.origin");
        return o instanceof Point ? new Point((Point) o) : new Point(0, 0);
    }

    /** The map image's horizontal and vertical scale in percent. */
    protected Dimension getMapImageScale()
    {
        Object s = _gcmap.getAttribute("background.bitmap.ScaleHV");
        return s instanceof Dimension ? new Dimension((Dimension) s) : new Dimension(100, 100);
    }

    /** The image of "background.bitmap" (draw mode 1: none), or null. */
    protected static Image getBackgroundImage(Object bitmap, Object drawMode)
    {
        if (!(bitmap instanceof ImageIcon) || (drawMode instanceof Number && ((Number) drawMode).intValue() == 1))
            return null;
        Image img = ((ImageIcon) bitmap).getImage();
        return img == null || img.getWidth(null) <= 0 ? null : img;
    }

    /** The map's image at its origin and scale, once (draw mode 5) or tiled over the map (2). */
    protected void paintMapImage(Graphics2D g, int width, int height)
    {
        Image img = _gcmap == null ? null : getBackgroundImage(_gcmap.getAttribute("background.bitmap"),
                                                                _gcmap.getAttribute("background.bitmap.draw_mode"));
        if (img == null)
            return;
        Point o = getMapImageOrigin();
        Dimension s = getMapImageScale();
        int w = img.getWidth(null) * s.width / 100, h = img.getHeight(null) * s.height / 100;
        if (w <= 0 || h <= 0)
            return;
        if (!Integer.valueOf(2).equals(_gcmap.getAttribute("background.bitmap.draw_mode")))
        {
            g.drawImage(img, o.x, o.y, w, h, null);
            return;
        }
        for (int x = o.x % w - (o.x % w > 0 ? w : 0); x < width; x += w)
            for (int y = o.y % h - (o.y % h > 0 ? h : 0); y < height; y += h)
                g.drawImage(img, x, y, w, h, null);
    }

    /** Centres the map image (at the scale given) over the nodes, or scales it to cover them. */
    public void fitBackgroundToNodes(boolean bScale, Dimension scale)
    {
        Image img = getBackgroundImage(_gcmap.getAttribute("background.bitmap"), null);
        Rectangle2D b = _gcmap.getPrintBounds2D(getDrawingContext());
        if (img == null || b.isEmpty())
            return;
        int iw = img.getWidth(null), ih = img.getHeight(null);
        if (bScale)
        {
            _gcmap.setAttribute("background.bitmap.ScaleHV", new Dimension((int) Math.ceil(b.getWidth() * 100 / iw),
                                                                             (int) Math.ceil(b.getHeight() * 100 / ih)));
            _gcmap.setAttribute("background.bitmap.origin", new Point((int) b.getX(), (int) b.getY()));
        }
        else
        {
            Dimension s = scale != null ? scale : getMapImageScale();
            _gcmap.setAttribute("background.bitmap.ScaleHV", new Dimension(s));
            _gcmap.setAttribute("background.bitmap.origin", new Point((int) b.getCenterX() - iw * s.width / 200,
                                                                     (int) b.getCenterY() - ih * s.height / 200));
        }
    }

    /** With "border.has.shadow", the shape in "border.shadow.color", 4 px down and right. */
    protected void paintNodeShadow(Graphics2D g, GraphicalNode gn, Shape shape)
    {
        Object color = gn.getAttribute("border.shadow.color");
        if (!Boolean.TRUE.equals(gn.getAttribute("border.has.shadow")) || !(color instanceof Color))
            return;
        g.setColor((Color) color);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(4, 4);
        g2.fill(shape != null ? shape : gn.getBounds(null));
        g2.dispose();
    }

    /** The insets of the node's text ("insets"). */
    protected Insets getNodeInsets(GraphicalNode gn)
    {
        Object insets = gn.getAttribute("insets");
        return insets instanceof Insets ? (Insets) insets : DEFAULT_INSETS;
    }

    /** "background.bitmap.layout" when the node has an image at its own size beside its text: 2-5, else 1. */
    protected int getImageLayout(GraphicalNode gn)
    {
        Object mode = gn.getAttribute("background.bitmap.draw_mode");
        Object layout = gn.getAttribute("background.bitmap.layout");
        if (getBackgroundImage(gn.getAttribute("background.bitmap"), mode) == null || !(layout instanceof Number)
            || (mode instanceof Number && ((Number) mode).intValue() != 5))
            return 1;
        return ((Number) layout).intValue();
    }

    /** The node's area for its text: the bounds less the insets, less the image's side for layouts 2-5. */
    protected Rectangle getTextArea(GraphicalNode gn)
    {
        Rectangle r = gn.getBounds(null);
        Insets in = getNodeInsets(gn);
        r = new Rectangle(r.x + in.left, r.y + in.top, r.width - in.left - in.right, r.height - in.top - in.bottom);
        int layout = getImageLayout(gn);
        if (layout == 1)
            return r;
        Image img = ((ImageIcon) gn.getAttribute("background.bitmap")).getImage();
        int iw = img.getWidth(null), ih = img.getHeight(null);
        switch (layout)
        {
            case 2:
                return new Rectangle(r.x + iw, r.y, r.width - iw, r.height);
            case 3:
                return new Rectangle(r.x, r.y, r.width - iw, r.height);
            case 4:
                return new Rectangle(r.x, r.y + ih, r.width, r.height - ih);
            default:
                return new Rectangle(r.x, r.y, r.width, r.height - ih);
        }
    }

    /**
     * The node's image ("background.bitmap", clipped to its shape): 5 at its own size (behind the text,
     * or left, right, above or below it by "background.bitmap.layout"), 2 tiled, 4 cropped to the text,
     * 3 scaled to the node.
     */
    protected void paintNodeImage(Graphics2D g, GraphicalNode gn, Shape shape)
    {
        Object mode = gn.getAttribute("background.bitmap.draw_mode");
        Image img = getBackgroundImage(gn.getAttribute("background.bitmap"), mode);
        if (img == null)
            return;
        int m = mode instanceof Number ? ((Number) mode).intValue() : 5;
        Rectangle r = gn.getBounds(null), t = getTextArea(gn);
        int iw = img.getWidth(null), ih = img.getHeight(null);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.clip(shape != null ? shape : r);
        if (m == 3)
            g2.drawImage(img, r.x, r.y, r.width, r.height, null);
        else if (m == 2)
        {
            for (int x = r.x; x < r.x + r.width; x += iw)
                for (int y = r.y; y < r.y + r.height; y += ih)
                    g2.drawImage(img, x, y, null);
        }
        else if (m == 4)
        {
            g2.clip(t);
            g2.drawImage(img, t.x + (t.width - iw) / 2, t.y + (t.height - ih) / 2, null);
        }
        else
        {
            int layout = getImageLayout(gn);
            int x = layout == 2 ? r.x + getNodeInsets(gn).left : layout == 3 ? t.x + t.width : r.x + (r.width - iw) / 2;
            int y = layout == 4 ? r.y + getNodeInsets(gn).top : layout == 5 ? t.y + t.height : r.y + (r.height - ih) / 2;
            g2.drawImage(img, x, y, null);
        }
        g2.dispose();
    }

    /** The text the label shows: a MathML label is drawn as the text of its elements. */
    protected String getLabelText(GraphicalNode gn)
    {
        String label = gn.getNodeLabel();
        if (!MathMLUtils.isMathML(label))
        {
            if (gn.getDrawHandler() instanceof AbstractMLItem)
                gn.setDrawHandler(null);
            return label;
        }
        if (!(gn.getDrawHandler() instanceof AbstractMLItem) || !label.equals(((AbstractMLItem) gn.getDrawHandler()).getMarkup()))
            gn.setDrawHandler(MathMLUtils.getDrawHandler(label));
        return ((AbstractMLItem) gn.getDrawHandler()).getText();
    }

    /**
     * Lays the label out: its paragraphs, wrapped at "text.max.width" less the insets, "text.blank.line.height"
     * between paragraphs and "text.font.leading" between wrapped lines. Fills lines and their tops; returns
     * the text's size.
     */
    protected Dimension layoutLabel(GraphicalNode gn, FontMetrics fm, Vector<String> lines, Vector<Integer> tops)
    {
        Insets in = getNodeInsets(gn);
        float max = getFloat(gn, "text.max.width", -1f);
        int wrap = max > 0 ? Math.max(1, (int) max - in.left - in.right) : Integer.MAX_VALUE;
        int y = 0, w = 0;
        String[] paragraphs = getLabelText(gn).split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++)
        {
            if (p > 0)
                y += (int) getFloat(gn, "text.blank.line.height", 0f);
            String line = null;
            for (String word : paragraphs[p].split(" ", -1))
            {
                if (line != null && fm.stringWidth(line + " " + word) > wrap)
                {
                    lines.add(line);
                    tops.add(y);
                    w = Math.max(w, fm.stringWidth(line));
                    y += fm.getHeight() + (int) getFloat(gn, "text.font.leading", 0f);
                    line = null;
                }
                line = line == null ? word : line + " " + word;
            }
            lines.add(line);
            tops.add(y);
            w = Math.max(w, fm.stringWidth(line));
            y += fm.getHeight();
        }
        return new Dimension(w, y);
    }

    /**
     * Sizes the node to its text, insets and image (at most "text.max.width" wide when that is set),
     * keeping its centre.
     */
    public void fitNodeSize(GraphicalNode gn)
    {
        FontMetrics fm = getFontMetrics(getNodeFont(gn));
        Dimension d = layoutLabel(gn, fm, new Vector<String>(), new Vector<Integer>());
        Insets in = getNodeInsets(gn);
        int w = d.width, h = d.height;
        Object mode = gn.getAttribute("background.bitmap.draw_mode");
        Image img = getBackgroundImage(gn.getAttribute("background.bitmap"), mode);
        if (img != null && (!(mode instanceof Number) || ((Number) mode).intValue() == 5))
        {
            int layout = getImageLayout(gn), iw = img.getWidth(null), ih = img.getHeight(null);
            w = layout == 2 || layout == 3 ? w + iw : Math.max(w, iw);
            h = layout == 4 || layout == 5 ? h + ih : Math.max(h, ih);
        }
        Rectangle r = gn.getBounds(null);
        w += in.left + in.right;
        h += in.top + in.bottom;
        gn.setLocation(r.x + (r.width - w) / 2, r.y + (r.height - h) / 2);
        gn.setSize(w, h);
    }

    /**
     * Where the positional entities of sel go to line up (mode 0 left edges, 1 centres, 2 right edges, 3 tops,
     * 4 middles, 5 bottoms: on the outermost edge or the whole's centre when basedOnPosition, else on the
     * first entity's), spaced evenly along the other axis when asked (fixedGap px apart when it is not -1).
     * Returns "moved_entities" (Vector of PositionalEntity) and "new_pos_info" (Vector of ExtPoint, the new
     * top-left corners), or null when nothing moves. Nothing is moved here.
     */
    public Hashtable alignEntities(Vector sel, int mode, boolean basedOnPosition, boolean spaceEvenly, int fixedGap)
    {
        Vector<PositionalEntity> ents = new Vector<PositionalEntity>();
        Vector<Rectangle> rects = new Vector<Rectangle>();
        Rectangle all = null;
        for (Object o : sel)
            if (o instanceof PositionalEntity)
            {
                Rectangle r = ((GraphicalEntity) o).getBounds(getDrawingContext());
                ents.add((PositionalEntity) o);
                rects.add(r);
                all = all == null ? new Rectangle(r) : all.union(r);
            }
        if (ents.size() < 2)
            return null;
        Rectangle ref = basedOnPosition ? all : rects.get(0);
        boolean vertical = mode <= 2; // left, centre, right line up on a vertical line; spacing is along y
        Vector<Point> pos = new Vector<Point>();
        for (Rectangle r : rects)
        {
            Point p = new Point(r.x, r.y);
            if (mode == 0)
                p.x = ref.x;
            else if (mode == 1)
                p.x = (int) ref.getCenterX() - r.width / 2;
            else if (mode == 2)
                p.x = ref.x + ref.width - r.width;
            else if (mode == 3)
                p.y = ref.y;
            else if (mode == 4)
                p.y = (int) ref.getCenterY() - r.height / 2;
            else
                p.y = ref.y + ref.height - r.height;
            pos.add(p);
        }
        if (spaceEvenly)
        {
            Integer[] order = new Integer[rects.size()];
            int sizes = 0;
            for (int i = 0; i < order.length; i++)
            {
                order[i] = i;
                sizes += vertical ? rects.get(i).height : rects.get(i).width;
            }
            java.util.Arrays.sort(order, (a, b) -> vertical ? rects.get(a).y - rects.get(b).y : rects.get(a).x - rects.get(b).x);
            Rectangle first = rects.get(order[0]);
            int start = vertical ? first.y : first.x;
            int end = vertical ? all.y + all.height : all.x + all.width;
            double gap = fixedGap != -1 ? fixedGap : (double) (end - start - sizes) / (order.length - 1);
            double at = start;
            for (Integer i : order)
            {
                if (vertical)
                    pos.get(i).y = (int) Math.round(at);
                else
                    pos.get(i).x = (int) Math.round(at);
                at += (vertical ? rects.get(i).height : rects.get(i).width) + gap;
            }
        }
        Vector<PositionalEntity> moved = new Vector<PositionalEntity>();
        Vector<ExtPoint> points = new Vector<ExtPoint>();
        for (int i = 0; i < ents.size(); i++)
            if (pos.get(i).x != rects.get(i).x || pos.get(i).y != rects.get(i).y)
            {
                moved.add(ents.get(i));
                points.add(new ExtPoint(pos.get(i).x, pos.get(i).y));
            }
        if (moved.isEmpty())
            return null;
        Hashtable<String, Vector<?>> ht = new Hashtable<String, Vector<?>>();
        ht.put("moved_entities", moved);
        ht.put("new_pos_info", points);
        return ht;
    }
}
