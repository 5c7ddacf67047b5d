package nlk.xml.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMXMLBuilderFactory;

/**
 * Reads and writes XML documents as Axiom elements.
 */
public class XMLHelper
{
    /** The root element of the XML read from the stream, fully built. */
    public static OMElement loadXML(InputStream is) throws XMLStreamException, FactoryConfigurationError
    {
        try
        {
            OMElement root = OMXMLBuilderFactory.createOMBuilder(is).getDocumentElement();
            root.build();
            return root;
        }
        catch (OMException e)
        {
            throw new XMLStreamException(e);
        }
    }

    public static OMElement loadXML(String xml) throws XMLStreamException, FactoryConfigurationError
    {
        try
        {
            return loadXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new XMLStreamException(e);
        }
    }

    /** Writes the element as UTF-8 XML, after an XML declaration when withDeclaration, and flushes the stream. */
    public static void saveXML(OMElement root, OutputStream os, boolean withDeclaration) throws XMLStreamException
    {
        try
        {
            if (withDeclaration)
                os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes("UTF-8"));
            root.serialize(os);
            os.flush();
        }
        catch (java.io.IOException e)
        {
            throw new XMLStreamException(e);
        }
    }
}
