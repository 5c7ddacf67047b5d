/*
 * Reads a resource's part files back into objects, either a concept map or annotations. When the
 * content type ends in "xml" the file is decoded as XML; otherwise it is deserialized through
 * readObject. Each reader prints any failure and returns null instead of throwing, so callers must
 * check for null. Deserialization is filtered by SerializationErrorFixer.STORED_CLASSES. A stream
 * that raises InvalidClassException is read a second time through a SerializationErrorFixer
 * wrapper.
 */
package nlk.resio;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;

import nlk.annotate.Annotations;
import nlk.base.ConceptMap;
import nlk.util.SerializationErrorFixer;
import nlk.xml.CXLImporter;
import nlk.xml.annotate.AnnotationsXMLHelper;
import nlk.xml.util.XMLHelper;

/**
 * Reads the part files of a resource being written.
 */
public class ResourceToken
{
    /** The cmap in a part file, stored as CXL or as a serialized map; null when it cannot be read. */
    public static ConceptMap getConceptMap(String contentType, String partFilePath)
    {
        try
        {
            // A null content type takes the serialized path, as does any type not ending in "xml",
            // such as "x-serializable".
            if (contentType != null && contentType.endsWith("xml"))
                try (InputStream is = new BufferedInputStream(new FileInputStream(partFilePath)))
                {
                    return CXLImporter.getDecodedMap(is);
                }
            Object o = readObject(partFilePath);
            // An object of any other class gives null rather than a ClassCastException.
            return o instanceof ConceptMap ? (ConceptMap) o : null;
        }
        catch (Exception e)
        {
            System.out.println("ResourceToken::getConceptMap: " + partFilePath + ": " + e);
            return null;
        }
    }

    /** The annotations in a part file, stored as XML or serialized; null when they cannot be read. */
    public static Annotations getAnnotations(String contentType, String partFilePath)
    {
        try
        {
            if (contentType != null && contentType.endsWith("xml"))
                try (InputStream is = new BufferedInputStream(new FileInputStream(partFilePath)))
                {
                    return AnnotationsXMLHelper.fromXML(XMLHelper.loadXML(is));
                }
            Object o = readObject(partFilePath);
            return o instanceof Annotations ? (Annotations) o : null;
        }
        catch (Exception e)
        {
            System.out.println("ResourceToken::getAnnotations: " + partFilePath + ": " + e);
            return null;
        }
    }

    private static Object readObject(String path) throws IOException, ClassNotFoundException
    {
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path))))
        {
            // The filter has to be set before readObject, because ObjectInputStream refuses a
            // filter once reading has begun.
            ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
            return ois.readObject();
        }
        catch (InvalidClassException e)
        {
            // Only InvalidClassException gets this second attempt. By now try-with-resources has
            // closed the first stream, so the file is opened again from its start.
            try (ObjectInputStream ois = new ObjectInputStream(new SerializationErrorFixer(new FileInputStream(path))))
            {
                ois.setObjectInputFilter(SerializationErrorFixer.STORED_CLASSES);
                return ois.readObject();
            }
        }
    }
}
