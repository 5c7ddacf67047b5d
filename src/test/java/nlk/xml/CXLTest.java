/*
 * Three checks of CXLExporter and CXLImporter. The first builds a map covering label escaping,
 * node bounds, typed attributes on a concept, a connection's attribute and map-level attributes.
 * It requires re-exporting the imported map to give the same text, then compares values one by
 * one. The second shows which serialized object attributes survive import, and the third shows
 * that input that isn't CXL gives null instead of an exception.
 */
package nlk.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalNode;

/** A map written as CXL and read back is the same map. */
class CXLTest
{
    @Test
    void exportThenImportGivesBackTheSameMap() throws Exception
    {
        ConceptMap map = new ConceptMap();
        // The label holds <, >, & and ", so it exercises how XML's special characters are written
        // and read.
        GraphicalNode a = map.addConcept("Water <H2O> & \"ice\"", 10, 20);
        GraphicalNode b = map.addConcept("Ice", 300, 40);
        GraphicalNode p = map.addLinkingPhrase("freezes to", 150, 30);
        map.connect(a, p);
        GraphicalConnection pb = map.connect(p, b);
        b.setSize(90, 50);
        a.setAttribute("background.color", new ExtColor(new Color(1, 2, 3, 0)));
        a.setAttribute("border.shape", "rrect");
        // Boxed numbers are only equal to the same boxed type, so Integer, Boolean and Float must
        // each come back with their type.
        a.setAttribute("text.font.style", Integer.valueOf(3));
        a.setAttribute("border.has.shadow", Boolean.TRUE);
        a.setAttribute("text.font.leading", Float.valueOf(1.5f));
        a.setAttribute("insets", new ExtInsets(1, 2, 3, 4));
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        b.setAttribute("background.bitmap", new ExtIcon(png.toByteArray()));
        pb.setAttribute("text.color", new ExtColor(Color.RED));
        // These three attributes go on the map's selected graphical representation, not on a node;
        // the Point is checked only through the text comparison.
        map.getSelectedGraphicalRepRef().setAttribute("background.bitmap.origin", new Point(5, 6));
        map.getSelectedGraphicalRepRef().setAttribute("background.bitmap.ScaleHV", new Dimension(100, 50));
        map.getSelectedGraphicalRepRef().setAttribute("location", new ExtPoint(7, 8));

        byte[] cxl = CXLExporter.getEncodedBytes(map);
        ConceptMap back = CXLImporter.getDecodedMap(new ByteArrayInputStream(cxl));
        // Comparing the two exports catches anything the round trip loses or changes that the
        // checks below don't name.
        assertEquals(new String(cxl, "UTF-8"), new String(CXLExporter.getEncodedBytes(back), "UTF-8"));

        // Node order is expected to hold, with a first and b second, and the second connection is
        // expected to be p to b.
        GraphicalNode a2 = back.getSelectedGraphicalRepRef().getGraphicalNodes().get(0);
        assertEquals("Water <H2O> & \"ice\"", a2.getNodeLabel());
        assertEquals(a.getBounds(null), a2.getBounds(null));
        assertEquals(b.getBounds(null), back.getSelectedGraphicalRepRef().getGraphicalNodes().get(1).getBounds(null));
        for (String name : new String[] { "background.color", "border.shape", "text.font.style", "border.has.shadow",
            "text.font.leading", "insets" })
            assertEquals(a.getAttribute(name), a2.getAttribute(name), name);
        assertInstanceOf(ExtInsets.class, a2.getAttribute("insets"));
        assertTrue(((ExtColor) a2.getAttribute("background.color")).isTransparent());
        GraphicalConnection pb2 = back.getSelectedGraphicalRepRef().getGraphicalConnections().get(1);
        assertEquals("freezes to", pb2.getFromNode().getNodeLabel());
        assertEquals("Ice", pb2.getToNode().getNodeLabel());
        assertEquals(new ExtColor(Color.RED), pb2.getAttribute("text.color"));
        assertTrue(((ExtIcon) back.getSelectedGraphicalRepRef().getGraphicalNodes().get(1)
            .getAttribute("background.bitmap")).isImageSupportedByJava());
        assertInstanceOf(ExtPoint.class, back.getSelectedGraphicalRepRef().getAttribute("location"));
        assertEquals(new Dimension(100, 50), back.getSelectedGraphicalRepRef().getAttribute("background.bitmap.ScaleHV"));
    }

    /**
     * A Serializable class of the test itself, used as an attribute value that the importer must
     * refuse.
     */
    static class Stranger implements Serializable
    {
    }

    @Test
    void anObjectAttributeIsReadOnlyOfTheModelsClasses() throws Exception
    {
        ConceptMap map = new ConceptMap();
        GraphicalNode ice = map.addConcept("Ice", 1, 2);
        // A Vector of Integer reads back equal to List.of(1), since List equality compares only
        // the elements.
        ice.setAttribute("kept", new Vector<Integer>(List.of(1)));
        ConceptMap back = CXLImporter.getDecodedMap(new ByteArrayInputStream(CXLExporter.getEncodedBytes(map)));
        assertEquals(List.of(1), back.getSelectedGraphicalRepRef().getGraphicalNodes().get(0).getAttribute("kept"));
        ice.setAttribute("odd", new Stranger());
        // One attribute of an unaccepted class makes the whole import return null instead of just
        // dropping that attribute.
        assertNull(CXLImporter.getDecodedMap(new ByteArrayInputStream(CXLExporter.getEncodedBytes(map))));
    }

    @Test
    void whatIsNotCxlGivesNoMap()
    {
        // A root element other than CXL's, and text that isn't XML at all, both give null without
        // throwing.
        assertNull(CXLImporter.getDecodedMap(new ByteArrayInputStream("<other/>".getBytes())));
        assertNull(CXLImporter.getDecodedMap(new ByteArrayInputStream("not xml".getBytes())));
    }
}
