/*
 * Converts annotations between XML and the Annotations object: fromXML passes the element's
 * serialized text to the constructor, and toXML parses the stored XML string back into an element.
 */
package nlk.xml.annotate;

import javax.xml.stream.XMLStreamException;

import nlk.annotate.Annotations;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * The annotations part to and from XML.
 */
public class AnnotationsXMLHelper
{
    public static Annotations fromXML(OMElement root)
    {
        return new Annotations(root.toString());
    }

    public static OMElement toXML(Annotations a) throws XMLStreamException
    {
        return XMLHelper.loadXML(a.getXML());
    }
}
