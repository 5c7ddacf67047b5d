package nlk.xml.presentation;

import javax.xml.stream.XMLStreamException;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.presentation.PresentationList;
import nlk.xml.util.XMLHelper;

import org.apache.axiom.om.OMElement;

/**
 * The presentation part to and from XML.
 */
public class PresentationXMLHelper
{
    public static PresentationList fromXML(OMElement root)
    {
        return new PresentationList(root.toString());
    }

    /** The cmap and annotations the presentation refers to may be null; the XML kept is written as it is. */
    public static OMElement toXML(PresentationList pl, ConceptMap cmap, Annotations anno) throws XMLStreamException
    {
        return XMLHelper.loadXML(pl.getXML());
    }
}
