package nlk.base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nlk.exception.InvalidParameterXcp;
import nlk.exception.resio.ResioXcp;
import nlk.util.IOUtils;

class BaseTypesTest
{
    @Test
    void resioXcpKeepsItsCodeInEveryForm()
    {
        Exception cause = new Exception("directory down");
        assertEquals(37, new ResioXcp(37, "clash").getCode());
        assertEquals(56, new ResioXcp(56, cause).getCode());
        ResioXcp x = new ResioXcp(100, cause, "Problem confirming email address");
        assertEquals(100, x.getCode());
        assertSame(cause, x.getCause());
        assertTrue(x.getMessage().contains("Problem confirming email address"));
        assertNotEquals(0, ResioXcp.WRITE_RESOURCE_FAILED);
    }

    @Test
    void idsAndTypesCompareByValue() throws Exception
    {
        assertEquals(new ObjectId("uid=ann,ou=people,dc=example"), new ObjectId("uid=ann,ou=people,dc=example"));
        assertNotEquals(new ObjectId(), new ObjectId());
        assertThrows(IllegalArgumentException.class, () -> new ObjectId(""));
        assertTrue(IOUtils.isURL(new ObjectId("http://127.0.0.1/a")));
        assertFalse(IOUtils.isURL(new ObjectId("S:1234")));

        MIMEType t = new MIMEType("x-cmap/x-storable");
        assertEquals(new MIMEType("x-cmap", "x-storable"), t);
        assertEquals(new MIMEType("x-cmap", "x-storable").hashCode(), t.hashCode());
        assertEquals("x-cmap", t.getMajorType());
        assertEquals("x-storable", t.getMinorType());
        assertEquals("x-cmap/x-storable", t.toString());
        assertThrows(InvalidParameterXcp.class, () -> new MIMEType("nocslash"));
        assertThrows(InvalidParameterXcp.class, () -> new MIMEType("image/"));
    }
}
