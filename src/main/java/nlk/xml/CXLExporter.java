/*
 * Builds an Axiom element tree of a concept map in the CXL namespace, to be written as XML.
 * getEncodedMap does all the work: optional metadata from the resource info, the concept,
 * linking-phrase and connection lists from the logical map, appearance lists from the selected
 * graphical representation, and last the map's own style attributes. writeEncodedMap and
 * getEncodedBytes only hand that tree to XMLHelper.saveXML with a file or a byte buffer. Every
 * style value of an entity or of the map goes through addAttribute, which writes it with a type
 * name next to its text so its kind is kept.
 */
package nlk.xml;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtIcon;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConceptMap;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.base.GraphicalNode;
import nlk.base.Node;
import nlk.base.ResourceInfo;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * Writes a concept map as CXL: its concept, linking-phrase and connection lists, then the appearance lists
 * (position, size and style attributes of each drawn entity) and the map's own style.
 */
public class CXLExporter
{
    /** Writes the map as CXL to the file. */
    public static void writeEncodedMap(ConceptMap map, String filePath) throws IOException, XMLStreamException
    {
        // The stream is closed even when saving fails, though a failure can leave a partly written
        // file.
        try (OutputStream os = new FileOutputStream(filePath))
        {
            XMLHelper.saveXML(getEncodedMap(map), os, true);
        }
    }

    /** The map as CXL bytes (UTF-8). */
    public static byte[] getEncodedBytes(ConceptMap map) throws XMLStreamException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The same true flag as writeEncodedMap is passed, so the file and the bytes get the same
        // output.
        XMLHelper.saveXML(getEncodedMap(map), bos, true);
        return bos.toByteArray();
    }

    /** The map as a CXL element. */
    public static OMElement getEncodedMap(ConceptMap map) throws XMLStreamException
    {
        OMFactory f = OMAbstractFactory.getOMFactory();
        // The empty prefix makes CXL the default namespace, and add gives every child this
        // namespace from its parent.
        OMNamespace ns = f.createOMNamespace(CXLNamespace.NS, "");
        OMElement root = f.createOMElement(CXLNamespace.CMAP.getLocalPart(), ns);
        ResourceInfo ri = map.getResourceInfoRef();
        // A map with no resource info gets no metadata element; a null title or description is
        // written as empty text.
        if (ri != null)
        {
            OMElement meta = add(f, root, CXLNamespace.RES_META);
            add(f, meta, CXLNamespace.TITLE).setText(ri.getResourceName() == null ? "" : ri.getResourceName());
            add(f, meta, CXLNamespace.DESCRIPTION).setText(
                ri.getResourceDescription() == null ? "" : ri.getResourceDescription());
        }
        OMElement m = add(f, root, CXLNamespace.MAP);
        OMElement concepts = add(f, m, CXLNamespace.CONCEPT_LIST);
        OMElement phrases = add(f, m, CXLNamespace.LINKING_PHRASE_LIST);
        // Each node goes to exactly one of the two lists by isLinkingPhrase, in the order getNodes
        // gives.
        for (Node n : map.getNodes())
        {
            OMElement e = add(f, n.isLinkingPhrase() ? phrases : concepts,
                n.isLinkingPhrase() ? CXLNamespace.LINKING_PHRASE : CXLNamespace.CONCEPT);
            e.addAttribute("id", n.getId().toString(), null);
            e.addAttribute("label", n.getLabel(), null);
        }
        OMElement connections = add(f, m, CXLNamespace.CONNECTION_LIST);
        for (Connection c : map.getConnections())
        {
            OMElement e = add(f, connections, CXLNamespace.CONNECTION);
            e.addAttribute("id", c.getId().toString(), null);
            // Connections refer to nodes by the same id strings written for the nodes, which is
            // what ties the lists together.
            e.addAttribute("from-id", c.getFromNode().getId().toString(), null);
            e.addAttribute("to-id", c.getToNode().getId().toString(), null);
        }
        // Only the selected graphical representation is written, both for the appearance lists and
        // for the map style.
        GraphicalConceptMap g = map.getSelectedGraphicalRepRef();
        OMElement ca = add(f, m, CXLNamespace.CONCEPT_APPEARANCE_LIST);
        OMElement la = add(f, m, CXLNamespace.LINKING_PHRASE_APPEARANCE_LIST);
        for (GraphicalNode gn : g.getGraphicalNodes())
        {
            boolean lp = gn.getNodeRef().isLinkingPhrase();
            OMElement e = add(f, lp ? la : ca, lp ? CXLNamespace.LINKING_PHRASE_APPEARANCE : CXLNamespace.CONCEPT_APPEARANCE);
            // An appearance is tied to its node by the node's id, not by an id of the graphical
            // node.
            e.addAttribute("id", gn.getNodeRef().getId().toString(), null);
            // String concatenation turns each number into text whatever its numeric type.
            e.addAttribute("x", "" + gn.getX(), null);
            e.addAttribute("y", "" + gn.getY(), null);
            e.addAttribute("width", "" + gn.getWidth(), null);
            e.addAttribute("height", "" + gn.getHeight(), null);
            addAttributes(f, e, gn);
        }
        OMElement cna = add(f, m, CXLNamespace.CONNECTION_APPEARANCE_LIST);
        for (GraphicalConnection gc : g.getGraphicalConnections())
        {
            OMElement e = add(f, cna, CXLNamespace.CONNECTION_APPEARANCE);
            e.addAttribute("id", gc.getConnectionRef().getId().toString(), null);
            addAttributes(f, e, gc);
        }
        OMElement style = add(f, m, CXLNamespace.MAP_STYLE);
        // Names are sorted so the attributes come out in the same order on every export, whatever
        // order the enumeration gives.
        List<String> names = Collections.list(g.getAttributeNames());
        Collections.sort(names);
        for (String name : names)
            addAttribute(f, style, name, g.getAttribute(name));
        return root;
    }

    private static OMElement add(OMFactory f, OMElement parent, QName name)
    {
        // Only the local part of the QName is used; the namespace always comes from the parent, so
        // the whole tree shares the root's namespace.
        return f.createOMElement(name.getLocalPart(), parent.getNamespace(), parent);
    }

    private static void addAttributes(OMFactory f, OMElement e, GraphicalEntity ge) throws XMLStreamException
    {
        // Sorted for the same reason as the map style: a stable attribute order between exports.
        List<String> names = new ArrayList<String>(Collections.list(ge.getAttributeNames()));
        Collections.sort(names);
        for (String name : names)
            addAttribute(f, e, name, ge.getAttribute(name));
    }

    /** One style attribute: its name, the kind of its value and the value as text. */
    private static void addAttribute(OMFactory f, OMElement parent, String name, Object v) throws XMLStreamException
    {
        String type, value;
        // The branches are checked in order, and the first type that matches fixes the type name
        // written.
        if (v instanceof String)
        {
            type = "string";
            value = (String) v;
        }
        else if (v instanceof Integer || v instanceof Long || v instanceof Float || v instanceof Double
            || v instanceof Boolean)
        {
            // The lowercased simple class name gives integer, long, float, double or boolean; for
            // example Integer 5 becomes type integer, value 5.
            type = v.getClass().getSimpleName().toLowerCase();
            value = v.toString();
        }
        else if (v instanceof Color)
        {
            Color c = (Color) v;
            type = "color";
            // Four components in red, green, blue, alpha order, each 0 to 255: opaque red is
            // written as 255,0,0,255.
            value = c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha();
        }
        else if (v instanceof Insets)
        {
            Insets i = (Insets) v;
            type = "insets";
            // The order is top, left, bottom, right, the field order of Insets: Insets(1,2,3,4) is
            // written as 1,2,3,4.
            value = i.top + "," + i.left + "," + i.bottom + "," + i.right;
        }
        else if (v instanceof Point)
        {
            Point p = (Point) v;
            // An ExtPoint is a Point and takes this branch, marked extpoint so it can be told
            // apart; only x and y are written for it.
            type = v instanceof ExtPoint ? "extpoint" : "point";
            value = p.x + "," + p.y;
        }
        else if (v instanceof Dimension)
        {
            Dimension d = (Dimension) v;
            type = "dimension";
            value = d.width + "," + d.height;
        }
        else if (v instanceof ExtIcon)
        {
            type = "image";
            // The icon's bytes as returned by getBytes, in Base64.
            value = Base64.getEncoder().encodeToString(((ExtIcon) v).getBytes());
        }
        else
        {
            // Any other value, null included, is Java-serialized and written in Base64; a null
            // value fails every instanceof test and lands here.
            type = "object";
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(v);
                oos.close();
                value = Base64.getEncoder().encodeToString(bos.toByteArray());
            }
            catch (IOException e)
            {
                // A value that cannot be serialized, such as one that is not Serializable, aborts
                // the whole export with this exception rather than skipping the attribute.
                throw new XMLStreamException("attribute " + name + " cannot be saved", e);
            }
        }
        // Each value becomes one attribute element holding its name, type and value.
        OMElement a = add(f, parent, CXLNamespace.ATTRIBUTE);
        a.addAttribute("name", name, null);
        a.addAttribute("type", type, null);
        a.addAttribute("value", value, null);
    }
}
