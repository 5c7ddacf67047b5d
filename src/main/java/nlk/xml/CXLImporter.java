/*
 * Parses a CXL stream into a ConceptMap in ordered passes. The root element must be named cmap. An
 * optional res-meta element supplies the resource title and description. Inside map, concepts and
 * linking phrases become Nodes keyed by id, and their appearance elements place them on the map as
 * GraphicalNodes. Connections then join those drawn nodes and take attributes from the connection
 * appearance with the same id, and map-style attributes go to the selected graphical
 * representation. Any exception aborts the whole read, and getDecodedMap then returns null.
 */
package nlk.xml;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.namespace.QName;

import nlk.base.ConceptMap;
import nlk.base.ExtColor;
import nlk.base.ExtIcon;
import nlk.base.ExtInsets;
import nlk.base.ExtPoint;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalNode;
import nlk.base.MIMEType;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Connection;
import nlk.util.SerializationErrorFixer;
import nlk.xml.util.CXLNamespace;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * Reads CXL (as CXLExporter writes it) into a concept map. Elements are matched by their local names.
 */
public class CXLImporter
{
    /** The map the CXL describes, or null (with the reason logged) when it cannot be read. */
    public static ConceptMap getDecodedMap(InputStream is)
    {
        // Every failure lands in the catch below and becomes a null result, whether it comes from
        // parsing, a wrong root name, or a NumberFormatException from num or value.
        try
        {
            return decode(XMLHelper.loadXML(is));
        }
        catch (Exception e)
        {
            System.out.println("CXLImporter::getDecodedMap: cannot read the map: " + e);
            return null;
        }
    }

    /**
     * The passes must run in this order, because each one looks ids up in the table filled by the
     * pass before it: nodes, then appearances, then connections.
     */
    private static ConceptMap decode(OMElement root) throws Exception
    {
        // Only the local part is compared, so a root named cmap in any namespace passes.
        if (!CXLNamespace.CMAP.getLocalPart().equals(root.getLocalName()))
            throw new IllegalArgumentException("not a cmap: " + root.getLocalName());
        ConceptMap cmap = new ConceptMap();
        // Without res-meta no resource info is set; a missing title or description becomes ""
        // through text.
        OMElement meta = child(root, CXLNamespace.RES_META);
        if (meta != null)
            cmap.setResourceInfoRef(new ResourceInfo(text(child(meta, CXLNamespace.TITLE)),
                text(child(meta, CXLNamespace.DESCRIPTION)), "", "", new MIMEType("x-cmap", "x-storable")));
        // A cmap with no map element yields a map holding only its resource info.
        OMElement m = child(root, CXLNamespace.MAP);
        if (m == null)
            return cmap;
        Hashtable<String, Node> nodes = new Hashtable<String, Node>();
        // This two-row table lets one loop read both kinds. The reference comparison with
        // LINKING_PHRASE below works because the array holds the same static QName instances.
        for (QName[] list : new QName[][] { { CXLNamespace.CONCEPT_LIST, CXLNamespace.CONCEPT },
            { CXLNamespace.LINKING_PHRASE_LIST, CXLNamespace.LINKING_PHRASE } })
            for (OMElement e : children(child(m, list[0]), list[1]))
            {
                Node n = new Node(new ObjectId(e.getAttributeValue(new QName("id"))),
                    e.getAttributeValue(new QName("label")), list[1] == CXLNamespace.LINKING_PHRASE);
                // Concepts and linking phrases share one table, so a later element with an id
                // already used replaces the earlier Node.
                nodes.put(n.getId().toString(), n);
            }
        Hashtable<String, GraphicalNode> drawn = new Hashtable<String, GraphicalNode>();
        for (QName[] list : new QName[][] { { CXLNamespace.CONCEPT_APPEARANCE_LIST, CXLNamespace.CONCEPT_APPEARANCE },
            { CXLNamespace.LINKING_PHRASE_APPEARANCE_LIST, CXLNamespace.LINKING_PHRASE_APPEARANCE } })
            for (OMElement e : children(child(m, list[0]), list[1]))
            {
                // An appearance without an id attribute makes Hashtable.get(null) throw
                // NullPointerException, which aborts the import; an id with no Node is skipped.
                Node n = nodes.get(e.getAttributeValue(new QName("id")));
                if (n == null)
                    continue;
                // A Node with no appearance is never added to the map; a missing x, y, width or
                // height reads as 0.
                GraphicalNode gn = cmap.addNode(n, num(e, "x"), num(e, "y"));
                gn.setSize(num(e, "width"), num(e, "height"));
                for (OMElement a : children(e, CXLNamespace.ATTRIBUTE))
                    gn.setAttribute(a.getAttributeValue(new QName("name")), value(a));
                drawn.put(n.getId().toString(), gn);
            }
        // Appearances are indexed by id first, because connections refer to them by id; a repeated
        // id keeps the last one.
        Hashtable<String, OMElement> looks = new Hashtable<String, OMElement>();
        for (OMElement e : children(child(m, CXLNamespace.CONNECTION_APPEARANCE_LIST), CXLNamespace.CONNECTION_APPEARANCE))
            looks.put(e.getAttributeValue(new QName("id")), e);
        for (OMElement e : children(child(m, CXLNamespace.CONNECTION_LIST), CXLNamespace.CONNECTION))
        {
            // Both ends must be drawn nodes, so a connection touching an unknown or unplaced node
            // is dropped.
            GraphicalNode from = drawn.get(e.getAttributeValue(new QName("from-id")));
            GraphicalNode to = drawn.get(e.getAttributeValue(new QName("to-id")));
            if (from == null || to == null)
                continue;
            ObjectId id = new ObjectId(e.getAttributeValue(new QName("id")));
            // The Connection and its GraphicalConnection share one ObjectId.
            Connection c = new Connection(id, from.getNodeRef(), to.getNodeRef());
            cmap.getConnections().add(c);
            GraphicalConnection gc = new GraphicalConnection(id, c, from, to);
            cmap.getSelectedGraphicalRepRef().addGraphicalConnection(gc);
            // The lookup uses id.toString(), so it finds a look only when that string equals the
            // appearance's id attribute.
            OMElement look = looks.get(id.toString());
            if (look != null)
                for (OMElement a : children(look, CXLNamespace.ATTRIBUTE))
                    gc.setAttribute(a.getAttributeValue(new QName("name")), value(a));
        }
        // With no map-style element, children gets null and returns an empty list, so nothing is
        // set.
        for (OMElement a : children(child(m, CXLNamespace.MAP_STYLE), CXLNamespace.ATTRIBUTE))
            cmap.getSelectedGraphicalRepRef().setAttribute(a.getAttributeValue(new QName("name")), value(a));
        return cmap;
    }

    /**
     * Returns the first child in document order whose local name matches, or null.
     */
    private static OMElement child(OMElement parent, QName name)
    {
        for (OMElement e : children(parent, name))
            return e;
        return null;
    }

    /**
     * Namespaces are ignored, document order is kept, and a null parent yields an empty list,
     * which is what lets missing list elements be read as empty.
     */
    private static java.util.List<OMElement> children(OMElement parent, QName name)
    {
        java.util.List<OMElement> list = new java.util.ArrayList<OMElement>();
        if (parent != null)
            for (Iterator<OMElement> it = parent.getChildElements(); it.hasNext();)
            {
                OMElement e = it.next();
                if (name.getLocalPart().equals(e.getLocalName()))
                    list.add(e);
            }
        return list;
    }

    private static String text(OMElement e)
    {
        return e == null ? "" : e.getText();
    }

    private static int num(OMElement e, String attr)
    {
        String v = e.getAttributeValue(new QName(attr));
        // Surrounding whitespace is trimmed, so " 12 " gives 12; a missing attribute gives 0, and
        // non-numeric text throws.
        return v == null ? 0 : Integer.parseInt(v.trim());
    }

    /** The value of an attribute element, by its type (see CXLExporter). */
    private static Object value(OMElement a) throws Exception
    {
        String type = a.getAttributeValue(new QName("type"));
        String v = a.getAttributeValue(new QName("value"));
        // The split runs for every type, though only the compound types use it. For example,
        // "255,0,0,128" gives four parts. A missing value attribute makes it throw before the type
        // is checked.
        String[] p = v.split(",");
        // Switching on a null type throws NullPointerException, so an attribute with no type
        // aborts the import.
        switch (type)
        {
            case "string": return v;
            case "integer": return Integer.valueOf(v);
            case "long": return Long.valueOf(v);
            case "float": return Float.valueOf(v);
            case "double": return Double.valueOf(v);
            // Any text other than "true", in any case, gives false.
            case "boolean": return Boolean.valueOf(v);
            // Four comma-separated parts are needed; fewer throw ArrayIndexOutOfBoundsException,
            // and extra parts are ignored.
            case "color": return new ExtColor(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            case "insets": return new ExtInsets(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            case "point": return new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            case "extpoint": return new ExtPoint(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            case "dimension": return new Dimension(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
            case "image": return new ExtIcon(Base64.getDecoder().decode(v));
            // Any other type name is read as a Base64 Java-serialized object. The STORED_CLASSES
            // filter decides which classes may be read, and a rejected class makes readObject
            // throw InvalidClassException.
            default:
                ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(v)));
                ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
                return ois.readObject();
        }
    }
}
