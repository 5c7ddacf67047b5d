/*
 * Drives a real cmap window with synthetic mouse and key events on the Swing thread and checks
 * selection, in-place label editing and a location change posted by another module. The test
 * object listens for CMapChangedEvt through the core and records each event's originating module
 * in _changedBy, so a test can check which module a change was credited to. show() runs first in
 * each test: it registers that listener and builds the window, and every frame is disposed after
 * each test.
 */
package nlk.resourceViewerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import core.base.Core;
import core.base.Module;
import nlk.base.ConceptMap;
import nlk.base.ExtPoint;
import nlk.base.GraphicalNode;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapModifyVectorOfEntitiesLocationEvt;
import nlk.util.CMapComponent;

/** Selecting and editing in the cmap window, and the moves other modules ask for. */
public class CMapWndTest
{
    private final Core _core = new Core();
    private final ResourceViewerFactoryMod _viewers = new ResourceViewerFactoryMod(_core);
    private final ConceptMap _map = new ConceptMap();
    private final GraphicalNode _sun = _map.addConcept("Sun", 20, 20);
    private final GraphicalNode _gives = _map.addLinkingPhrase("gives", 120, 80);
    private final GraphicalNode _light = _map.addConcept("Light", 220, 140);
    /**
     * Synchronized because the core may call cmapChanged on a thread other than the one reading
     * the list.
     */
    private final List<Module> _changedBy = Collections.synchronizedList(new Vector<Module>());

    @AfterEach
    void closeWindows()
    {
        for (Frame f : Frame.getFrames())
            f.dispose();
    }

    /**
     * Registered by its name in show(), so renaming it or changing its parameter breaks that link.
     */
    public void cmapChanged(CMapChangedEvt evt)
    {
        _changedBy.add(evt.getOriginatingModule());
    }

    private CMapComponent show() throws Exception
    {
        _core.registerForModuleEvt(_viewers, new CMapChangedEvt(), this, "cmapChanged", 0);
        ResourceViewerFactoryMod.CMapWnd[] wnd = new ResourceViewerFactoryMod.CMapWnd[1];
        // Built and shown on the event thread; the one-slot array carries the window out of the
        // lambda, which cannot assign a local variable.
        SwingUtilities.invokeAndWait(() -> (wnd[0] = new ResourceViewerFactoryMod.CMapWnd(_map, _viewers)).setVisible(true));
        return wnd[0].getCMapComponentInFocus();
    }

    private static void press(CMapComponent c, GraphicalNode gn, int clicks, int modifiers)
    {
        // Presses three pixels right of and below the node's corner, which is inside it; a clicks
        // value of 2 is what starts label editing in these tests.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, modifiers, gn.getX() + 3, gn.getY() + 3, clicks, false));
    }

    private static void key(CMapComponent c, int id, int code, char ch)
    {
        c.dispatchEvent(new KeyEvent(c, id, 0, 0, code, ch));
    }

    private static Vector<Object> selection(CMapComponent c)
    {
        // Copied into a Vector so it compares equal to List.of by element order.
        return new Vector<Object>(Collections.list(c.getSelectedGraphicalEntitys()));
    }

    @Test
    void clickSelectsShiftClickAddsAndALabelIsEditedInPlace() throws Exception
    {
        CMapComponent c = show();
        SwingUtilities.invokeAndWait(() ->
        {
            press(c, _light, 1, 0);
            press(c, _sun, 1, InputEvent.SHIFT_DOWN_MASK);
            // in the map's order, whatever the order of the clicks
            assertEquals(List.of(_sun, _light), selection(c));
            press(c, _light, 1, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(List.of(_sun), selection(c));
            press(c, _gives, 1, 0);
            assertEquals(List.of(_gives), selection(c));

            // Trace from "gives" with the caret at the end: Backspace gives "give", Left puts the
            // caret before the 'e', typing x gives "givxe", and Enter leaves edit mode.
            press(c, _gives, 2, 0);
            assertTrue(c.isInTextEditMode());
            key(c, KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED);
            key(c, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
            key(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x');
            key(c, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
            assertFalse(c.isInTextEditMode());
        });
        assertEquals("givxe", _map.getLinkingPhrases().get(0).getLabel());
        assertTrue(_changedBy.size() > 0);
        // Every change event raised by the user's edits is credited to the viewer module the
        // window was built with.
        assertTrue(_changedBy.stream().allMatch(m -> m == _viewers));

        // a click outside the node being edited ends the edit
        SwingUtilities.invokeAndWait(() ->
        {
            press(c, _sun, 2, 0);
            press(c, _light, 1, 0);
            assertFalse(c.isInTextEditMode());
        });
    }

    @Test
    void shiftWithACaretKeySelectsCharactersThatAreDrawnHighlightedAndReplacedByTyping() throws Exception
    {
        CMapComponent c = show();
        BufferedImage[] img = new BufferedImage[2];
        SwingUtilities.invokeAndWait(() ->
        {
            // the caret ends two characters back both times; only the second time are they selected
            for (int n = 0; n < 2; n++)
            {
                // Each round opens Light for editing; in the second round Shift is held on both
                // Left presses, so "ht" is selected, and typing x afterwards replaces it, leaving
                // "Ligx".
                press(c, _light, 2, 0);
                for (int k = 0; k < 2; k++)
                    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, n == 1 ? InputEvent.SHIFT_DOWN_MASK : 0,
                                                 KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
                img[n] = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
                // Both rounds paint the same caret position, so differing pixels come from the
                // selection highlight; more than 40 is the threshold the test uses.
                c.paint(img[n].getGraphics());
                // Enter closes the first edit, so the second double-click starts a fresh one.
                if (n == 0)
                    key(c, KeyEvent.KEY_PRESSED, KeyEvent.VK_ENTER, '\n');
            }
            key(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'x');
        });
        int changed = 0;
        for (int x = 0; x < img[0].getWidth(); x++)
            for (int y = 0; y < img[0].getHeight(); y++)
                if (img[1].getRGB(x, y) != img[0].getRGB(x, y))
                    changed++;
        assertTrue(changed > 40, "the two selected characters are highlighted: " + changed + " pixels changed");
        assertEquals("Ligx", _light.getNodeLabel());
    }

    @Test
    void aMoveAskedByAModuleIsMadeAndToldAsThatModulesChange() throws Exception
    {
        CMapComponent c = show();
        Module styles = new Module(_core);
        CMapModifyVectorOfEntitiesLocationEvt evt = new CMapModifyVectorOfEntitiesLocationEvt(styles);
        evt._cmapComp = c;
        evt._vEntities = new Vector<Object>(List.of(_sun, _light));
        evt._vExtPointValues = new Vector<Object>(List.of(new ExtPoint(5, 6), new ExtPoint(7, 8)));
        // The event names the component, the nodes and one ExtPoint per node, matched by position
        // in the two vectors; the asserts read the new positions right after posting.
        _core.postModuleEvt(evt);
        assertEquals(List.of(5, 6, 7, 8), List.of(_sun.getX(), _sun.getY(), _light.getX(), _light.getY()));
        // Exactly one change event arrives, and it carries the module that posted the move rather
        // than the viewer module.
        assertEquals(List.of(styles), _changedBy);
    }
}
