/*
 * Converts the soup part between XML and SoupClient: fromXML passes the element's serialized text
 * to the constructor, and toXML parses the stored XML string back into an element.
 */
package nlk.xml.soup;

import javax.xml.stream.XMLStreamException;

import nlk.soup.client.SoupClient;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * The soup part to and from XML.
 */
public class SoupClientXMLHelper
{
    public static SoupClient fromXML(OMElement root)
    {
        return new SoupClient(root.toString());
    }

    public static OMElement toXML(SoupClient sc) throws XMLStreamException
    {
        return XMLHelper.loadXML(sc.getXML());
    }
}
