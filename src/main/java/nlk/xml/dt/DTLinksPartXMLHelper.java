/*
 * Converts a discussion-thread links part between XML and DTLinksPart: fromXML passes the
 * element's serialized text and the owning map's id to the constructor, and toXML parses the
 * stored XML string back.
 */
package nlk.xml.dt;

import javax.xml.stream.XMLStreamException;

import nlk.base.ObjectId;
import nlk.dtclient.DTLinksPart;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * The discussion-thread links part to and from XML.
 */
public class DTLinksPartXMLHelper
{
    public static DTLinksPart fromXML(OMElement root, ObjectId cmapId)
    {
        return new DTLinksPart(root.toString(), cmapId);
    }

    public static OMElement toXML(DTLinksPart part) throws XMLStreamException
    {
        return XMLHelper.loadXML(part.getXML());
    }
}
