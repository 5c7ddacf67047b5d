/*
 * Checks that wrapping an ObjectInputStream's input in SerializationErrorFixer lets an ExtPoint be
 * read back equal when its serialVersionUID no longer matches, where the plain stream throws.
 */
package nlk.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

import nlk.base.ExtPoint;

class SerializationErrorFixerTest
{
    @Test
    void dataWrittenWithAnotherSerialVersionUidIsReadAfterTheFix() throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        new ObjectOutputStream(bos).writeObject(new ExtPoint(3, 4));
        byte[] b = bos.toByteArray();
        String name = ExtPoint.class.getName();
        // ISO-8859-1 maps each byte to one char, so the string index is the byte index. In a class
        // descriptor the 8-byte serialVersionUID follows the name, so at+7 is its lowest byte.
        int at = new String(b, "ISO-8859-1").indexOf(name) + name.length();
        b[at + 7] ^= 1; // as if written by an older build of the class
        assertThrows(InvalidClassException.class, () -> new ObjectInputStream(new ByteArrayInputStream(b)).readObject());
        Object o = new ObjectInputStream(new SerializationErrorFixer(new ByteArrayInputStream(b))).readObject();
        assertEquals(new ExtPoint(3, 4), o);
    }
}
