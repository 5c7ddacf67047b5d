/*
 * Drives the Styles window's panels against a live cmap window and checks what each control writes
 * into the selected nodes, the map and the drawn image. One core holding a resource manager, a
 * viewer factory and the style module is built once over a store in a temporary folder; each test
 * gets a fresh three-node map with Alpha and Beta selected and Gamma left out as the control.
 * Controls are reached through reflection or package fields and changed on the Swing thread, and
 * the results are polled for with waitFor and settle because they can land after the click
 * returns.
 */
package nlk.styleSheets;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import core.base.Core;
import core.base.ModuleEvt;
import core.util.EventSynchronizer;
import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ExtPoint;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.resio.PrivServer;
import nlk.resio.ResourceHelper;
import nlk.resourceManager.ResourceManagerMod;
import nlk.resourceViewerFactory.ResourceViewerFactoryMod;
import nlk.util.CMapComponent;
import nlk.util.ColorPickerButton;
import nlk.util.IconPickerButton;
import nlk.util.resourceChoosers.OpenDialog;
import nlk.xml.CXLExporter;

/** The Styles window on a map shown in a cmap window (run under Xvfb). */
class StyleSheetModTest {
	static StyleSheetMod mod;
	static ObjectId root;
	static Core core;
	ResourceViewerFactoryMod.CMapWnd wnd;
	CMapComponent cmap;
	GraphicalNode a, b, c;

	@BeforeAll
	static void start() throws Exception {
		root = PrivServer.openStore(Files.createTempDirectory("styles").toString());
		core = new Core();
		new ResourceManagerMod(core);
		new ResourceViewerFactoryMod(core);
		mod = new StyleSheetMod(core);
	}

	@BeforeEach
	void openMap() throws Exception {
		ConceptMap cm = new ConceptMap();
		a = cm.addConcept("Alpha", 20, 20);
		b = cm.addConcept("Beta", 200, 100);
		c = cm.addConcept("Gamma", 80, 220);
		SwingUtilities.invokeAndWait(() -> {
			wnd = new ResourceViewerFactoryMod.CMapWnd(cm, mod);
			wnd.setVisible(true);
			cmap = wnd.getCMapComponentInFocus();
			mod.setCurrentCMap(cmap);
			// false replaces the selection with a and true adds b, so c is the unselected control
			// in every test.
			cmap.selectEntity(a, false);
			cmap.selectEntity(b, true);
		});
		settle();
	}

	@AfterEach
	void closeMap() throws Exception {
		SwingUtilities.invokeAndWait(() -> wnd.dispose());
	}

	/**
	 * Three rounds of a 100 ms sleep and an empty invokeAndWait, which returns only after events
	 * queued before it have run; repeating lets work queued by those events run too.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 3; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {});
		}
	}

	static void waitFor(BooleanSupplier ok) throws Exception {
		// Polls every 50 ms and fails with "timed out" once 5 seconds pass without the condition
		// holding, then settles so follow-on events finish.
		for (long end = System.currentTimeMillis() + 5000; !ok.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
		settle();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField on the runtime class finds only fields declared in that class, not
		// inherited ones.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void enter(JTextField f, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			f.setText(text);
			// postActionEvent fires the field's action listeners as pressing Enter would, which is
			// how the panels take a typed value.
			f.postActionEvent();
		});
		settle();
	}

	/** The window of that kind that shows first, once it shows. */
	static <T extends Window> T showing(Class<T> kind) throws Exception {
		Object[] w = new Object[1];
		waitFor(() -> {
			// Each poll scans all windows; if several match, the one latest in getWindows order is
			// kept.
			for (Window x : Window.getWindows())
				if (kind.isInstance(x) && x.isShowing()) w[0] = x;
			return w[0] != null;
		});
		return kind.cast(w[0]);
	}

	/** The colour drawn at dx, dy from the middle of the node's left edge. */
	int pixel(GraphicalNode gn, int dx, int dy) {
		BufferedImage img = cmap.getMapImage(1.0);
		// The row is the node's vertical middle plus dy; the mask drops the alpha byte so results
		// compare with plain RGB values.
		return img.getRGB(gn.getX() + dx, gn.getY() + gn.getHeight() / 2 + dy) & 0xffffff;
	}

	@Test
	void fillColourFromObjectTabFillsTheSelectedNodes() throws Exception {
		ColorPickerButton fill = (ColorPickerButton) field(mod._boxPanel, "_backColorBtn");
		SwingUtilities.invokeAndWait(() -> fill.pickColor(new ExtColor(Color.RED)));
		// Waits on b, then checks a: both selected nodes get the colour and c does not.
		waitFor(() -> Color.RED.equals(b.getAttribute("background.color")));
		assertEquals(Color.RED, a.getAttribute("background.color"));
		assertNull(c.getAttribute("background.color"));
		// Three pixels in from the left edge at mid-height lies inside a's box, so its fill shows
		// there.
		assertEquals(0xff0000, pixel(a, 3, 0));
		assertNotEquals(0xff0000, pixel(c, 3, 0));
	}

	@Test
	void fontSizeAndStyleFromFontTabChangeTheSelectedNodes() throws Exception {
		int h = a.getHeight();
		SwingUtilities.invokeAndWait(() -> mod._textPanel._fontSizeCb.setSelectedItem("24"));
		waitFor(() -> Integer.valueOf(24).equals(b.getAttribute("text.font.size")));
		assertEquals(24, a.getAttribute("text.font.size"));
		assertTrue(a.getHeight() > h, "the node grows with its text");
		assertNull(c.getAttribute("text.font.size"));
		// bold then italic: each changes its own bit of the style only
		SwingUtilities.invokeAndWait(() -> mod._textPanel._boldBtn.doClick());
		// The stored style is 1 after bold, 3 after italic is added, and 2 after a second bold
		// click clears only the bold bit.
		waitFor(() -> Integer.valueOf(1).equals(a.getAttribute("text.font.style")));
		SwingUtilities.invokeAndWait(() -> mod._textPanel._italicBtn.doClick());
		waitFor(() -> Integer.valueOf(3).equals(a.getAttribute("text.font.style")));
		SwingUtilities.invokeAndWait(() -> mod._textPanel._boldBtn.doClick());
		waitFor(() -> Integer.valueOf(2).equals(b.getAttribute("text.font.style")));
	}

	@Test
	void mapColourFromCMapTabPaintsTheMap() throws Exception {
		ColorPickerButton back = (ColorPickerButton) field(mod._mapPanel, "_backColorBtn");
		SwingUtilities.invokeAndWait(() -> back.pickColor(new ExtColor(Color.BLUE)));
		waitFor(() -> Color.BLUE.equals(cmap.getGraphicalConceptMapRef().getAttribute("background.color")));
		// Pixel 5, 5 is outside all three nodes, so it shows the map background.
		assertEquals(0x0000ff, cmap.getMapImage(1.0).getRGB(5, 5) & 0xffffff);
	}

	/** Posts the event and waits for its reply. */
	static Object ask(ModuleEvt evt, ModuleEvt reply) throws Exception {
		// The synchronizer posts evt from the style module, go waits for a reply of the given
		// event's type, and getReplyEvent returns that reply.
		EventSynchronizer es = new EventSynchronizer(core, mod);
		es.addEventToPost(evt);
		es.addExpectedReplyEvent(reply);
		es.go(0, 0);
		return es.getReplyEvent();
	}

	/** The map, saved in the folder, opened as the folder window opens it (read, then shown), with Alpha and Beta selected. */
	void openStored(ObjectId folder) throws Exception {
		// The current map is exported to CXL and saved in the folder, so the viewer opens it from
		// that folder.
		ResourceInfo ri = ResourceHelper.saveResource(folder, "Stored.cxl",
			new ByteArrayInputStream(CXLExporter.getEncodedBytes(cmap.getGraphicalConceptMapRef().getConceptMapRef())));
		ShowResourceInWnd_ResReaderEvt show = new ShowResourceInWnd_ResReaderEvt(mod);
		// The resource manager answers with a reader for the saved map; the viewer factory then
		// shows that reader and replies with the new window.
		show.resReader = ((GetResourceReaderRepEvt) ask(new GetResourceReaderEvt(mod, PrivServer.getPrivServer().getServerId(),
			folder, ri.getResourceId(), null, null, null), new GetResourceReaderRepEvt()))._resourceReader;
		// The old window is closed before the new one is shown, and a and b are then rebound to
		// the stored map's first two nodes, so later asserts look at the map on screen.
		closeMap();
		wnd = (ResourceViewerFactoryMod.CMapWnd) ((ResourceWndShownEvt) ask(show, new ResourceWndShownEvt())).resWnd;
		SwingUtilities.invokeAndWait(() -> {
			cmap = wnd.getCMapComponentInFocus();
			a = cmap.getGraphicalConceptMapRef().getGraphicalNodes().get(0);
			b = cmap.getGraphicalConceptMapRef().getGraphicalNodes().get(1);
			mod.setCurrentCMap(cmap);
			cmap.selectEntity(a, false);
			cmap.selectEntity(b, true);
		});
		settle();
	}

	@Test
	void backgroundImageIsChosenFromTheFolderOfTheMap() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.GREEN);
		g.fillRect(0, 0, 40, 40);
		ImageIO.write(img, "png", png);
		File f = new File(Files.createTempDirectory("img").toFile(), "green.png");
		Files.write(f.toPath(), png.toByteArray());
		ObjectId pictures = PrivServer.getPrivServer().createFolder(root, new ResourceInfo("Pictures", "", "me", "me",
			new MIMEType("x-nlk-project", "x-binary")), PrivServer.getPrivServer().getDefaultProjectAclInfo(root)).getResourceId();
		// The image is saved under the temp file's full path; the chooser later lists it as green.
		ResourceHelper.saveResource(pictures, f.getPath(), new ByteArrayInputStream(png.toByteArray()));
		openStored(pictures);
		JButton imageBtn = (JButton) field(mod._boxPanel, "_backImageBtn");
		SwingUtilities.invokeAndWait(() -> imageBtn.doClick());
		OpenDialog dlg = showing(OpenDialog.class);
		javax.swing.JList<?> list = (javax.swing.JList<?>) field(dlg.getResourceChooser(), "_list");
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		assertEquals("green", list.getSelectedValue().toString());
		// Clicked with invokeLater so the test thread does not wait on the click's work; the first
		// button in the dialog's second component is pressed.
		SwingUtilities.invokeLater(() -> ((JButton) ((java.awt.Container) dlg.getContentPane().getComponent(1)).getComponent(0)).doClick());
		waitFor(() -> a.getAttribute("background.bitmap") instanceof ExtIcon);
		assertEquals(5, b.getAttribute("background.bitmap.draw_mode"));
		// Sixteen pixels above the node's middle, at its horizontal centre, is above the text,
		// where the green image shows.
		assertEquals(0x00ff00, pixel(a, a.getWidth() / 2, -16), "above the text");
	}

	/** Clicks the panel's image button and answers the question to replace or remove the image set. */
	static void answerImageButton(StylePanel panel, int option) throws Exception {
		JButton imageBtn = (JButton) field(panel, "_backImageBtn");
		SwingUtilities.invokeAndWait(() -> imageBtn.doClick());
		// The question dialog's content pane holds the JOptionPane first; setting its value to one
		// of its options answers as a click on that option would.
		javax.swing.JOptionPane ask = (javax.swing.JOptionPane) showing(javax.swing.JDialog.class).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> ask.setValue(ask.getOptions()[option]));
	}

	static void committed() throws Exception {
		// Style commits run on threads whose names end in -CommitStyle; the test waits until none
		// is alive.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().endsWith("-CommitStyle")));
	}

	@Test
	void imageButtonChangesOnlyWhatIsChosen() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		ExtIcon icon = new ExtIcon(png.toByteArray());
		// node and map images with no draw mode stored, the map's at 10, 10
		a.setAttribute("background.bitmap", icon);
		b.setAttribute("background.bitmap", icon);
		cmap.getGraphicalConceptMapRef().setAttribute("background.bitmap", icon);
		cmap.getGraphicalConceptMapRef().setAttribute("background.bitmap.origin", new java.awt.Point(10, 10));
		// refresh makes the panels read the attributes that were just set directly on the nodes
		// and the map.
		SwingUtilities.invokeAndWait(() -> mod.refresh());
		settle();
		for (StylePanel panel : new StylePanel[] {mod._boxPanel, mod._mapPanel}) {
			// For each panel, New is answered and the chooser is then cancelled with its second
			// button; the asserts after the loop check that the draw mode stayed unset and the map
			// origin stayed at 10.
			answerImageButton(panel, 0); // New, then Cancel in the chooser
			OpenDialog dlg = showing(OpenDialog.class);
			SwingUtilities.invokeAndWait(() -> ((JButton) ((java.awt.Container) dlg.getContentPane().getComponent(1)).getComponent(1)).doClick());
			committed();
		}
		assertNull(a.getAttribute("background.bitmap.draw_mode"));
		assertNull(cmap.getGraphicalConceptMapRef().getAttribute("background.bitmap.draw_mode"));
		assertEquals("10", ((JTextField) field(mod._mapPanel, "_xOrigin")).getText());
		// Remove on the map panel clears only the map's image; the selected nodes keep the same
		// icon object.
		answerImageButton(mod._mapPanel, 1); // Remove
		committed();
		assertNull(cmap.getGraphicalConceptMapRef().getAttribute("background.bitmap"));
		assertSame(icon, a.getAttribute("background.bitmap"), "the selected nodes keep theirs");
	}

	@Test
	void badOrUnchangedValuesCommitNothing() throws Exception {
		JTextField width = (JTextField) field(mod._boxPanel, "_maxWidthFld");
		enter(width, "abc");
		// A non-numeric width is cleared from the field and nothing is written.
		assertEquals("", width.getText());
		assertNull(a.getAttribute("text.max.width"));
		enter(width, "60");
		waitFor(() -> Integer.valueOf(60).equals(b.getAttribute("width")));
		// One entry sets both text.max.width, as a float, and width, as an integer.
		assertEquals(60f, a.getAttribute("text.max.width"));
		assertTrue(a.getWidth() <= 60);
		a.setAttribute("text.max.width", 99f);
		// The attribute was changed to 99 outside the panel, but the field still holds 60, so
		// entering 60 again commits nothing.
		enter(width, "60");
		assertEquals(99f, a.getAttribute("text.max.width"), "an unchanged value is not written");
		SwingUtilities.invokeAndWait(() -> mod._textPanel._fontSizeCb.setSelectedItem("14"));
		waitFor(() -> Integer.valueOf(14).equals(a.getAttribute("text.font.size")));
		// -3 is refused: the box goes back to 14 and the attribute stays 14.
		SwingUtilities.invokeAndWait(() -> mod._textPanel._fontSizeCb.setSelectedItem("-3"));
		settle();
		assertEquals("14", mod._textPanel._fontSizeCb.getSelectedItem(), "a bad size puts the old one back");
		assertEquals(14, a.getAttribute("text.font.size"));
	}

	@Test
	void arcIsEnabledOnlyForTheRoundedShape() throws Exception {
		IconPickerButton shape = (IconPickerButton) field(mod._boxPanel, "_shapeBtn");
		JTextField arc = (JTextField) field(mod._boxPanel, "_rrarcFld");
		SwingUtilities.invokeAndWait(() -> shape.pick(1));
		// Picking index 1 stores shape 2 and enables the arc field; index 2 later stores 3 and
		// disables it.
		waitFor(() -> Integer.valueOf(2).equals(a.getAttribute("border.shape")) && arc.isEnabled());
		enter(arc, "30");
		waitFor(() -> Float.valueOf(30).equals(b.getAttribute("border.shape.rrarc")));
		// The field is rewritten from the stored float, so 30 reads back as 30.0.
		assertEquals("30.0", arc.getText());
		SwingUtilities.invokeAndWait(() -> shape.pick(2));
		waitFor(() -> Integer.valueOf(3).equals(a.getAttribute("border.shape")));
		assertFalse(arc.isEnabled());
	}

	@Test
	void alignAndStretchMoveTheSelectedNodes() throws Exception {
		IconPickerButton align = (IconPickerButton) field(mod._boxPanel, "_alignModeBtn");
		SwingUtilities.invokeAndWait(() -> align.pick(0));
		// Picking the first align mode moves b to a's x of 20, while b's y stays 100.
		waitFor(() -> b.getX() == 20);
		assertEquals(20, a.getX());
		assertEquals(100, b.getY());
		java.awt.Rectangle box = a.getBounds(null).union(b.getBounds(null));
		int cx = (int) box.getCenterX(), cy = (int) box.getCenterY();
		int ay = a.getY(), by = b.getY();
		JButton grow = (JButton) field(mod._boxPanel, "_moreStretchBtn");
		SwingUtilities.invokeAndWait(() -> grow.doClick());
		waitFor(() -> b.getY() != by);
		// Stretch scales each coordinate's distance from the centre of the union box by 1.1 and
		// truncates: with by 100 and cy 70, (int)(30 * 1.1) + 70 = 103.
		assertEquals((int) ((by - cy) * 1.1) + cy, b.getY());
		assertEquals((int) ((ay - cy) * 1.1) + cy, a.getY());
		assertEquals((int) ((20 - cx) * 1.1) + cx, a.getX());
	}

	@Test
	void spaceEvenlyAndFixedGap() throws Exception {
		JCheckBox even = (JCheckBox) field(mod._boxPanel, "_spaceEvenlyRBtn");
		JCheckBox gap = (JCheckBox) field(mod._boxPanel, "_fixedGapRBtn");
		assertFalse(gap.isEnabled(), "a fixed gap only while spacing evenly");
		SwingUtilities.invokeAndWait(() -> even.doClick());
		assertTrue(gap.isEnabled());
		Vector<GraphicalNode> sel = new Vector<GraphicalNode>(java.util.List.of(c, a, b));
		// alignEntities is called directly with c, a, b; the positions follow the nodes' places on
		// the map rather than this order, and each is found by the node's index in moved_entities.
		Hashtable ht = cmap.alignEntities(sel, 0, true, true, -1);
		Vector<?> moved = (Vector<?>) ht.get("moved_entities"), pos = (Vector<?>) ht.get("new_pos_info");
		int h = a.getHeight(), bottom = c.getY() + h;
		// Trace with h 30 and c at y 220: bottom is 250, the free space 250 - 20 - 90 = 140 is
		// split into two gaps of 70, so b goes to 20 + 70 + 30 = 120; the test takes a's height
		// for every node.
		assertEquals(new ExtPoint(20, 20 + (bottom - 20 - 3 * h) / 2 + h), pos.get(moved.indexOf(b)));
		assertEquals(new ExtPoint(20, c.getY()), pos.get(moved.indexOf(c)));
		// Mode 3 with a fixed gap of 10 lines the nodes up at y 20 in x order a, c, b, each
		// starting 10 after the previous one's right edge.
		ht = cmap.alignEntities(sel, 3, true, true, 10);
		pos = (Vector<?>) ht.get("new_pos_info");
		moved = (Vector<?>) ht.get("moved_entities");
		assertEquals(new ExtPoint(20 + a.getWidth() + 10, 20), pos.get(moved.indexOf(c)));
		assertEquals(new ExtPoint(20 + a.getWidth() + 10 + c.getWidth() + 10, 20), pos.get(moved.indexOf(b)));
		assertNull(cmap.alignEntities(new Vector<GraphicalNode>(java.util.List.of(a)), 0, true, false, -1));
	}

	@Test
	void mixedValuesAreShownEmpty() throws Exception {
		a.setAttribute("text.font.size", 10);
		b.setAttribute("text.font.size", 14);
		a.setAttribute("background.color", new ExtColor(Color.RED));
		b.setAttribute("background.color", new ExtColor(Color.RED));
		SwingUtilities.invokeAndWait(() -> mod.refresh());
		settle();
		// Sizes 10 and 14 differ, so the box shows a blank; both colours are red, so the colour
		// button shows red.
		assertEquals(" ", mod._textPanel._fontSizeCb.getSelectedItem());
		assertEquals(Color.RED, ((JButton) field(mod._boxPanel, "_backColorBtn")).getClientProperty("style"));
		SwingUtilities.invokeAndWait(() -> cmap.selectEntity(a, false));
		settle();
		assertEquals("10", mod._textPanel._fontSizeCb.getSelectedItem());
	}

	@Test
	void mathSymbolIsInsertedAtTheCaret() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			cmap.startTextEdit(a);
			// The caret goes after "Al"; the action command is a font name, a colon and the text
			// to insert.
			cmap.getTextEditHandler().setCursorPos(2);
		});
		settle();
		assertTrue(mod._textPanel._vMathButtons.stream().allMatch(p -> ((PopupButton) p).isEnabled()));
		SwingUtilities.invokeAndWait(() -> mod._textPanel.actionPerformed(new ActionEvent(this, 0, "Serif:\u2264")));
		// The symbol is inserted at caret 2, and the caret moves past it to 3.
		assertEquals("Al\u2264pha", a.getNodeLabel());
		assertEquals(3, cmap.getTextEditHandler().getCursorPos());
	}

	@Test
	void mathTemplatesGoIntoSlotsOfWellFormedMathML() throws Exception {
		java.util.function.Consumer<Character> type = ch -> {
			// Calls keyTyped on every listener directly instead of dispatching, so the component
			// needs no focus.
			for (java.awt.event.KeyListener l : cmap.getKeyListeners())
				l.keyTyped(new java.awt.event.KeyEvent(cmap, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, 0, ch));
		};
		SwingUtilities.invokeAndWait(() -> {
			cmap.startTextEdit(a);
			mod._textPanel.actionPerformed(new ActionEvent(this, 0, "Serif:" + TextPanel.MathSumInt[0][0]));
			type.accept('x');
			// The table template goes in at the caret left after typing x, and y then lands in its
			// first cell.
			mod._textPanel.actionPerformed(new ActionEvent(this, 0, "NONE:" + TextPanel.mtable(2, 2)));
			type.accept('y');
		});
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new org.xml.sax.InputSource(new java.io.StringReader(a.getNodeLabel())));
		org.w3c.dom.NodeList t = doc.getElementsByTagName("mtext");
		// Parsing the label as XML shows it is well-formed: it has 7 mtext elements, the first
		// holding Alpha, the second x in the numerator, and the last still inside mfrac.
		assertEquals(7, t.getLength(), a.getNodeLabel());
		assertEquals("Alpha", t.item(0).getTextContent().trim());
		assertEquals("x", t.item(1).getTextContent().trim(), "the numerator");
		assertEquals("y", doc.getElementsByTagName("mtd").item(0).getTextContent().trim(), "the table's first cell");
		assertEquals("mfrac", t.item(6).getParentNode().getNodeName(), "the denominator stays");
		assertEquals(2, cmap.getTextEditHandler().getCursorPos());
	}

	@Test
	void panelsAreDisabledWithoutMapOrSelection() throws Exception {
		SwingUtilities.invokeAndWait(() -> cmap.selectEntity(null, false));
		settle();
		// Without a selection the box panel is off but the map panel stays on; without a current
		// map both the text and map panels are off.
		assertFalse(mod._boxPanel.isEnabled());
		assertTrue(mod._mapPanel.isEnabled());
		SwingUtilities.invokeAndWait(() -> mod.setCurrentCMap(null));
		settle();
		assertFalse(mod._textPanel.isEnabled());
		assertFalse(mod._mapPanel.isEnabled());
	}
}
