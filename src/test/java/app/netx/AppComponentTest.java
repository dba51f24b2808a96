/*
 * Exercises AppComponent's address helpers on a freshly built instance. It covers the prefix
 * length and host count from a dotted netmask, MAC syntax checks and byte parsing, IPv4 and IPv6
 * syntax checks, and vendor lookup by MAC prefix.
 */
package app.netx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppComponentTest
{
    private Context context;
    private AppComponent settings;

    @Before
    public void setUp()
    {
        AppComponentReset.reset();
        context = RuntimeEnvironment.getApplication();
        settings = AppComponent.getInstance(context);
    }

    @Test
    public void netmaskAndAddressRules()
    {
        assertEquals(Integer.valueOf(24), settings.getCidr("255.255.255.0"));
        assertEquals(254, settings.getHostCount("255.255.255.0"));
        assertEquals(65534, settings.getHostCount("255.255.0.0"));

        // Either colons or dashes are accepted, in either letter case, but a mix of separators or
        // only five groups is rejected.
        assertTrue(settings.isValidMacAddress("00:0c:29:AB:CD:EF"));
        assertTrue(settings.isValidMacAddress("00-0C-29-AB-CD-EF"));
        assertFalse(settings.isValidMacAddress("00:0C:29-AB:CD:EF"));
        assertFalse(settings.isValidMacAddress("00:0C:29:AB:CD"));
        // Each hex group becomes one byte, so AB parses to (byte) 0xAB, which is negative as a
        // Java byte.
        assertArrayEquals(new byte[]{0, 0x0C, 0x29, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, settings.getMacAddressBytes("00:0c:29:AB:CD:EF"));

        assertTrue(settings.isValidIpAddress("127.0.0.1"));
        assertFalse(settings.isValidIpAddress("127.0.0.256"));
        assertFalse(settings.isValidIpAddress("127.0.1"));
        assertTrue(settings.isIPv6("::1"));
        // A zone suffix after % is accepted, while a triple colon and a dotted IPv4 address are
        // both rejected.
        assertTrue(settings.isIPv6("fe80::1%lo"));
        assertTrue(settings.isIPv6("1:2:3:4:5:6:7:8"));
        assertFalse(settings.isIPv6("1:::2"));
        assertFalse(settings.isIPv6("127.0.0.1"));

        // The lookup ignores case and separator style; a prefix that is not in the vendor table
        // gives null.
        assertEquals("VMware, Inc.", settings.findVendor("00-0c-29-ab-cd-ef"));
        assertNull(settings.findVendor("02:00:00:00:00:00"));
    }
}
